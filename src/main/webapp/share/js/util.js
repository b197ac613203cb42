// Whether the text is empty or blanks only
function isSpace(s) {
    return /^\s*$/.test(s);
}

// Whether the text is digits only
function isNum(s) {
    return /^\d+$/.test(s);
}

// Disables the form's buttons so that it is not sent twice; the fields stay enabled to be posted
function DisableAll(theForm) {
    for (var i = 0; i < theForm.elements.length; i++) {
        var e = theForm.elements[i];
        if (e.type == "submit" || e.type == "reset" || e.type == "button") {
            e.disabled = true;
        }
    }
}
