// Fills the saved username and password into the page's sign-in form, on https only. It never
// submits; it returns true once both fields hold the saved values.
const TabletLogin = {
  fill(document, location, saved) {
    if (location.protocol !== 'https:') return false;
    const password = document.querySelector('input[type="password"]');
    const username = password && password.form && password.form.querySelector(
      'input[type="email"], input[type="text"], input[name*="user" i], input[name*="mail" i]');
    if (!username) return false;
    // The prototype's setter and the events let script-driven pages notice the new values.
    for (const [field, value] of [[username, saved.username], [password, saved.password]]) {
      Object.getOwnPropertyDescriptor(Object.getPrototypeOf(field), 'value').set.call(field, value);
      field.dispatchEvent(new Event('input', {bubbles: true}));
      field.dispatchEvent(new Event('change', {bubbles: true}));
    }
    return username.value === saved.username && password.value === saved.password;
  }
};
