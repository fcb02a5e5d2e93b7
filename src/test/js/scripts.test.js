// The page scripts in src/main/assets, each run as MainActivity wraps it for evaluateJavascript.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const {JSDOM} = require('jsdom');

const asset = name => fs.readFileSync(path.join(__dirname, '../../main/assets', name), 'utf8');
// Returns the result as evaluateJavascript hands it back (JSON) and the page it ran in.
const run = (html, url, call, name, events = []) => {
  const {window} = new JSDOM(html, {url, runScripts: 'outside-only'});
  for (const type of ['input', 'change']) window.document.addEventListener(type, e => events.push(type + ':' + e.target.type));
  return {result: JSON.parse(window.eval(`JSON.stringify((()=>{${asset(name)};return ${call};})())`)), document: window.document};
};
const SIGN_IN = '<form><input type="email" name="email"><input type="password"></form>';

test('mirror: a page with a password field is private', () => {
  const check = html => run(html, 'https://scoreboard.iplayacl.com/', 'TabletMirror.privatePage(document)', 'mirror.js').result;
  assert.strictEqual(check(SIGN_IN), true);
  assert.strictEqual(check('<p>Score</p>'), false);
});

test('login: fills both fields with events on https sign-in forms only', () => {
  const saved = JSON.stringify({username: 'ann@example.com', password: 'secret'});
  const fill = (html, url) => {
    const events = [];
    const {result, document} = run(html, url, `TabletLogin.fill(document,location,${saved})`, 'login.js', events);
    const [user, password] = document.querySelectorAll('input');
    return {result, events, values: user && [user.value, password.value]};
  };
  const filled = fill(SIGN_IN, 'https://scoreboard.iplayacl.com/login');
  assert.deepStrictEqual(filled, {result: true, values: ['ann@example.com', 'secret'],
    events: ['input:email', 'change:email', 'input:password', 'change:password']});
  assert.strictEqual(fill('<p>Score</p>', 'https://scoreboard.iplayacl.com/').result, false);
  assert.deepStrictEqual(fill(SIGN_IN, 'http://scoreboard.iplayacl.com/login'), {result: false, events: [], values: ['', '']});
});

test('score: reads two teams, null without a board, keeps a submitted final on the same page', () => {
  const page = 'https://scoreboard.iplayacl.com/score-tracker/123/';
  const board = '<div class="team"><span class="team-name">Blue</span><span class="team-score">12</span></div>'
    + '<div class="team"><span class="team-name">Red</span><span class="team-score">9</span></div>';
  const observe = (html, url, previous) =>
    run(html, url, `TabletScoreParser.observe(document,location.href,${JSON.stringify(previous)})`, 'tablet.js').result;
  const teams = [{name: 'Blue', score: 12}, {name: 'Red', score: 9}];
  assert.deepStrictEqual(observe(board, page, null), {page, teams, finalSubmitted: false});
  assert.strictEqual(observe('<p>Loading</p>', page, null), null);
  const final = observe(board + '<p class="final-submitted">Final score submitted</p>', page, null);
  assert.strictEqual(final.finalSubmitted, true);
  assert.strictEqual(observe(board, page, final).finalSubmitted, true);
  assert.strictEqual(observe(board, page.replace('123', '124'), final).finalSubmitted, false);
});
