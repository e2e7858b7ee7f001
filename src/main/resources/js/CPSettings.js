/* Crash Protection Settings: the labels of the two threshold sliders, and the memory slider's stored value (the slider shows 100 minus it) around the submit. */

/* Slide functions, called as the slider moves with the event and {value}; the text they give is the slider's label. */
function updateCPMemorySlide(event, ui) {
    return ui.value >= 100 ? 'Never' : 'Trigger above <b>' + ui.value + '</b>% heap used';
}

function updateCPCPUSlide(event, ui) {
    return ui.value >= 100 ? 'Never' : 'Trigger above <b>' + ui.value + '</b>% CPU usage';
}

/* Before the submit: the heap used that the slider shows becomes the free memory that is stored. */
function doBeforeSubmit() {
    document.querySelectorAll('[name="crashprotection__freemem"]').forEach(function (field) {
        field.value = 100 - Number(field.value);
    });
    return true;
}

/* After the submit: the slider shows heap used again (the complement of the complement). */
function doAfter() {
    doBeforeSubmit();
}
