<script>
// The actions of the mail pattern editor. They ask for JSON, so the server answers with the
// pattern or the error instead of redirecting; "reset" restores the shipped default.
function sendPattern(url, method, body) {
  fetch(url, {method: method, body: body,
      headers: {'Accept': 'application/json', 'Content-Type': 'application/x-www-form-urlencoded'}})
    .then(function (response) { return response.json(); })
    .then(function (answer) {
      document.getElementById('pattern-status').textContent = answer.error ? answer.error : 'Done.';
      if (!answer.error && method == 'POST') {
        location.reload();
      }
    });
}
document.addEventListener('submit', function (event) {
  if (event.target.id == 'pattern-form') {
    event.preventDefault();
    sendPattern(event.target.action, 'POST', new URLSearchParams(new FormData(event.target)));
  }
});
function resetPattern(form) {
  sendPattern(form.action + '?reset', 'POST', '');
}
function deletePattern(id) {
  sendPattern('/rest/v1/EMailPattern/' + id, 'DELETE', null);
}
</script>
