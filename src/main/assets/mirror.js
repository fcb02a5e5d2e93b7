// A page that shows a sign-in form (a password field) is private: the screen mirror hides it.
const TabletMirror = {
  privatePage(document) {
    return document.querySelector('input[type="password"]') !== null;
  }
};
