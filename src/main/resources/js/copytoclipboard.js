/* Copy to Clipboard: the page's copy_to_clipboard button copies the text of its tables, one row a line, cells split by tabs. */
document.addEventListener('click', function (event) {
    var button = event.target.closest ? event.target.closest('#copy_to_clipboard') : null;
    if (!button) {
        return;
    }
    var lines = [];
    document.querySelectorAll('table').forEach(function (table) {
        table.querySelectorAll('tr').forEach(function (row) {
            var cells = [];
            row.querySelectorAll('th, td').forEach(function (cell) {
                cells.push(cell.innerText.trim());
            });
            lines.push(cells.join('\t'));
        });
        lines.push('');
    });
    var text = lines.join('\n');
    if (navigator.clipboard && window.isSecureContext) {
        navigator.clipboard.writeText(text);
    } else {
        var area = document.createElement('textarea');
        area.value = text;
        document.body.appendChild(area);
        area.select();
        document.execCommand('copy');
        document.body.removeChild(area);
    }
});
