// Presses the page's load-more button, when it has one.
(function () {
  var D = (window.__haulRules || {}).deals || {};
  var button = document.querySelector(D.more);
  if (button) button.click();
})();
