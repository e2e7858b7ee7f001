/* Thread list: before a profiling button's command runs, the button is disabled and shows the busy cursor, so that it is not pressed twice. */
function spinDisableButton() {
    this.disabled = true;
    this.style.cursor = 'progress';
    return true;
}
