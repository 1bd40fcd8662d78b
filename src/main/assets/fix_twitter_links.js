// Run by TabletTwitterView on its loaded page: every tapped link goes to the top window, whose
// navigation the app hands to the browser, so twitter links open outside the page.
document.addEventListener('click', function (event) {
    var link = event.target.closest ? event.target.closest('a') : null;
    if (link && link.href) {
        event.preventDefault();
        window.top.location.href = link.href;
    }
}, true);
