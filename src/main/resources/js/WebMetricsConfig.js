/* Web metrics graph settings: reset a graph to its defaults, and add or remove its series (fields series_<n> and series_<n>_fillColor). */

/* Resets the graph to its defaults, then goes where the answer redirects (the web metrics page). */
function resetGraph(id) {
    fetch('?p=webMetricsConfig&id=' + id + '&cmd=default').then(function (response) {
        return response.json();
    }).then(function (answer) {
        window.location.search = answer.redirect;
    });
}

/* Adds the fields of a new series, copied from the first series' fields, under the first free number from count on. */
function addSeries(count) {
    var n = Number(count);
    while (document.querySelector('[name="series_' + n + '"]')) {
        n++;
    }
    var fields = document.querySelectorAll('[name^="series_"]');
    var last = fields[fields.length - 1];
    ['series_0', 'series_0_fillColor'].forEach(function (name) {
        var copy = document.querySelector('[name="' + name + '"]').cloneNode(true);
        copy.name = copy.id = name.replace('0', n);
        last.parentNode.insertBefore(copy, last.nextSibling);
        last = copy;
    });
}

/* Removes the fields of series n, so that the save leaves it out. */
function removeSeries(n) {
    document.querySelectorAll('[name="series_' + n + '"], [name="series_' + n + '_fillColor"]').forEach(function (field) {
        field.parentNode.removeChild(field);
    });
}
