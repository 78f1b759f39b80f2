// Reads one product page with the selectors of window.__haulRules (rules.json).
(function () {
  var R = window.__haulRules || {};
  function el(sels) {
    for (var i = 0; sels && i < sels.length; i++) {
      var e = document.querySelector(sels[i]);
      if (e && (e.value || e.textContent || '').trim()) return e;
    }
    return null;
  }
  function text(sels) {
    var e = el(sels);
    return e ? (e.value || e.textContent || '').replace(/\s+/g, ' ').trim() : '';
  }
  function num(s) {
    var m = String(s).replace(/,/g, '').match(/\d+(?:\.\d+)?/);
    return m ? parseFloat(m[0]) : -1;
  }
  function amount(s) {  // "Save 15%" -> "15%", "Apply $5 coupon" -> "$5"
    var m = String(s).replace(/,/g, '').match(/\$?\d+(?:\.\d+)?%?/);
    return m ? m[0] : '';
  }
  var priceText = text(R.price);
  var price = priceText ? num(priceText) : -1;
  var vars = [];
  document.querySelectorAll(R.vars || 'none').forEach(function (e) {
    vars.push(e.getAttribute('data-asin'));
  });
  var prime = !!document.querySelector('#corePrice_feature_div .a-icon-prime');
  return JSON.stringify({
    price: price > 0 ? price : -1,
    name: text(R.name),
    how: price > 0 ? 'rules' : 'none',
    blocked: !!el(R.blocked) || /robot check|captcha/i.test(document.title),
    unavailable: !!el(R.unavailable),
    ev: {
      asin: text(R.asin), variant: text(R.variant), seller: text(R.seller), ship: text(R.ship),
      coupon: amount(text(R.coupon)), cond: prime ? 'prime' : '', offer: el(R.offer) ? 'used' : 'new',
      ccond: '', sns: text(R.sns), chk: amount(text(R.chk))
    },
    vars: vars,
    rating: Math.max(0, num(text(R.rating))),
    count: Math.max(0, num(text(R.count)))
  });
})();
