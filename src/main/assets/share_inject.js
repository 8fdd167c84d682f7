(function () {
    function meta(name) {
        var m = document.querySelector('meta[name="' + name + '"]') ||
                document.querySelector('meta[property="og:' + name + '"]');
        return m ? (m.getAttribute('content') || '') : '';
    }
    if (!window.LinkedBe_API) {
        window.LinkedBe_API = {
            share: function () {
                var img = meta('image');
                if (!img) {
                    var imgs = document.getElementsByTagName('img');
                    img = imgs.length ? imgs[0].src : '';
                }
                var title = document.title || '';
                ShareCallback.shareWith(location.href, title, meta('description') || title, img);
            }
        };
    }
    ShareCallback.postShareInject();
})();
