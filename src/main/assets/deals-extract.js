// Reads the deal cards of a deals page with the selectors of window.__haulRules.deals.
(function () {
  var D = (window.__haulRules || {}).deals || {};
  function text(root, sel) {
    var e = sel ? root.querySelector(sel) : null;
    return e ? (e.getAttribute('aria-label') || e.textContent || '').replace(/\s+/g, ' ').trim() : '';
  }
  function num(s) {
    var m = String(s).replace(/,/g, '').match(/\d+(?:\.\d+)?/);
    return m ? parseFloat(m[0]) : 0;
  }
  var deals = [], nodisc = 0, noprice = 0;
  var cards = document.querySelectorAll(D.card);
  cards.forEach(function (card) {
    var link = card.querySelector(D.link);
    var asin = link ? (link.href.match(/\/dp\/([A-Z0-9]{10})/) || [])[1] : '';
    var price = num(text(card, D.price)), list = num(text(card, D.list));
    var pct = num(text(card, D.badge)) || (list > price ? Math.round((1 - price / list) * 100) : 0);
    if (!price) { noprice++; return; }
    if (!pct) { nodisc++; return; }
    var img = card.querySelector('img');
    var deal = {
      asin: asin || '', title: text(card, D.title), img: img ? img.src : '', price: price,
      list: list, pct: pct, prime: !!card.querySelector(D.prime),
      rating: num(text(card, D.rating)), count: num(text(card, D.count))
    };
    var coupon = num(text(card, D.coupon));
    if (coupon > 0 && coupon < 100) {
      deal.chk = coupon;
      deal.cp = Math.round(price * (100 - coupon)) / 100;
      deal.cv = 2;
    }
    deals.push(deal);
  });
  var depts = [];
  document.querySelectorAll(D.dept).forEach(function (a) {
    var label = (a.textContent || '').trim();
    if (label) depts.push({ url: a.href, label: label });
  });
  var out = {
    deals: deals, depts: depts, deliverTo: text(document, D.deliverTo),
    signedOut: /sign in/i.test(text(document, D.signedOut)), title: document.title,
    cards: cards.length, nodisc: nodisc, noprice: noprice
  };
  var follow = cards.length ? null : document.querySelector(D.follow);
  if (follow) out.follow = follow.href;
  return JSON.stringify(out);
})();
