// Injected by EupMost at document start on the site: defines window.torbeRenApp, which the app calls,
// and tells the app through EupAndroid what the page holds and does ("eupBio" and "eupOtvori").
(function () {
    if (window.torbeRenApp) return;
    var auto = false;

    function posalji(kanal, poruka) {
        if (window.EupAndroid) window.EupAndroid.post(kanal, JSON.stringify(poruka));
    }

    // The login form is a form with a password field.
    function loginForma() {
        var polje = document.querySelector('form input[type=password]');
        return polje && polje.form;
    }

    function emailPolje(forma) {
        return forma.querySelector('input[type=email], input[name*=mail], input[type=text]');
    }

    window.torbeRenApp = {
        _popuniIPosalji: function (email, lozinka) {
            var forma = loginForma();
            if (!forma) return;
            var polje = emailPolje(forma);
            if (polje) polje.value = email;
            forma.querySelector('input[type=password]').value = lozinka;
            auto = true;
            forma.requestSubmit();
        },

        _stanje: function (s) {
            var staro = document.getElementById('eup-otisak'), forma = loginForma();
            if (staro) staro.remove();
            if (!s.ukljuceno || !forma) return;
            var okvir = document.createElement('div'), dugme = document.createElement('button'),
                iskljuci = document.createElement('a');
            okvir.id = 'eup-otisak';
            dugme.type = 'button';
            dugme.textContent = s.dugme;
            dugme.title = s.naziv;
            dugme.onclick = function () { posalji('eupBio', {tip: 'prijava'}); };
            iskljuci.href = '#';
            iskljuci.textContent = s.iskljuci;
            iskljuci.onclick = function (e) { e.preventDefault(); posalji('eupBio', {tip: 'iskljuci'}); };
            okvir.appendChild(dugme);
            okvir.appendChild(iskljuci);
            forma.appendChild(okvir);
        }
    };

    document.addEventListener('submit', function (e) {
        if (e.target !== loginForma()) return;
        var polje = emailPolje(e.target);
        posalji('eupBio', {tip: 'forma', email: polje ? polje.value : '',
            lozinka: e.target.querySelector('input[type=password]').value, auto: auto});
        auto = false;
    }, true);

    document.addEventListener('click', function (e) {
        var veza = e.target.closest && e.target.closest('a[href]');
        if (!veza || veza.closest('#eup-otisak')) return;
        if (/odjava|logout/i.test(veza.href)) {
            posalji('eupBio', {tip: 'odjava'});
        } else if (veza.hasAttribute('download') || veza.target === '_blank'
                || /\.(pdf|png|jpe?g|gif|webp)$/i.test(veza.pathname)) {
            e.preventDefault();
            posalji('eupOtvori', {url: veza.href});
        }
    }, true);

    document.addEventListener('DOMContentLoaded', function () {
        var login = !!loginForma();
        posalji('eupBio', {tip: 'stranica', login: login, loginBilo: login,
            loginUpravnik: login && !/[?&]zgrada=1(&|$)/.test(location.search)});
    });
})();
