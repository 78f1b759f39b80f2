// How many deal cards the page shows, and whether it still has a load-more button.
(function () {
  var D = (window.__haulRules || {}).deals || {};
  return JSON.stringify({
    n: document.querySelectorAll(D.card).length,
    more: !!document.querySelector(D.more)
  });
})();
