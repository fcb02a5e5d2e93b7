// Reads the score board of a score-tracker page, which shows each of the two teams as
//   <div class="team"><span class="team-name">Blue</span><span class="team-score">12</span></div>
// and, once the final score was submitted, an element with the class "final-submitted".
// Returns null when there is no such board. previous is the last accepted observation or null;
// a submitted final score stays submitted while the page is the same.
const TabletScoreParser = {
  observe(document, href, previous) {
    const text = (team, name) => (team.querySelector('.' + name) || {textContent: ''}).textContent.trim();
    const teams = Array.from(document.querySelectorAll('.team'),
      team => ({name: text(team, 'team-name'), score: text(team, 'team-score')}));
    if (teams.length !== 2 || teams.some(team => !team.name || !/^[0-9]+$/.test(team.score))) return null;
    teams.forEach(team => { team.score = Number(team.score); });
    const finalSubmitted = document.querySelector('.final-submitted') !== null
      || (previous !== null && previous.page === href && previous.finalSubmitted === true);
    return {page: href, teams, finalSubmitted};
  }
};
