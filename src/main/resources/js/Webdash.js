/* Web dashboard widget settings: the flavours of the chosen widget type, and the Time/Activity choice only for the type that reads it. */
function showMode() {
    var type = document.querySelector('[name="widgetType"]');
    var shown = type && type.value === 'TransactionGraph';
    document.querySelectorAll('[name="mode"], label[for="mode"]').forEach(function (element) {
        element.style.display = shown ? '' : 'none';
    });
}

/* A new widget type: its flavours replace the options of selectFlavor (webDash&config&ajax=<type> answers them as a select field). */
function changeType() {
    var type = document.querySelector('[name="widgetType"]').value;
    fetch('?p=webDash&config&ajax=' + encodeURIComponent(type)).then(function (response) {
        return response.json();
    }).then(function (field) {
        var select = document.querySelector('[name="selectFlavor"]');
        select.innerHTML = '';
        field.options.forEach(function (option) {
            select.add(new Option(option.label, option.value));
        });
        showMode();
    });
}
