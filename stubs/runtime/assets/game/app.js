// Placeholder game engine: shows the text lines of data/scenario/first.ks one by one and keeps
// the line reached in localStorage, as a save.
window.TYRANO = { version: 'placeholder' };
(function () {
    var lines = [], index = Number(localStorage.getItem('line') || 0);
    function show() {
        document.getElementById('message').textContent = lines.length ? lines[index % lines.length] : '';
        localStorage.setItem('line', String(index));
    }
    document.getElementById('next').onclick = function () { index++; show(); };
    document.querySelector('.button_menu').onclick = function () { index = 0; show(); };
    fetch('data/scenario/first.ks').then(function (r) { return r.text(); }).then(function (text) {
        lines = text.split('\n').filter(function (l) { return l && '[*@;#'.indexOf(l[0]) < 0; })
            .map(function (l) { return l.replace(/\[[^\]]*\]/g, ''); });
        show();
    });
})();
