/* Stand-in for the host's template library: text formatting helpers for pages. */
package com.valbevan.fusionreactor.plugin.template.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.simple.JSONValue;

/**
 * Escaping, number, date and duration formatting, and stack trace rendering.
 */
public final class Formatter {

    private Formatter() {
    }

    /**
     * @return the text with &amp;, &lt;, &gt;, " and ' escaped; null for null
     */
    public static String htmlEscape(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return the text escaped for use inside a JSON string; null for null
     */
    public static String jsonEscape(String text) {
        return JSONValue.escape(text);
    }

    /**
     * @return the text URL-encoded as UTF-8 (a space becomes '+'); "" for null
     */
    public static String urlEscape(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Groups the digits of the whole part in threes: "1234567.5" gives "1,234,567.5". Text that is
     * not a number is returned unchanged.
     */
    public static String addCommas(String number) {
        if (number == null || !number.trim().matches("-?\\d+(\\.\\d*)?([eE][-+]?\\d+)?")) {
            return number;
        }
        String text = number.trim();
        String sign = text.startsWith("-") ? "-" : "";
        String digits = sign.isEmpty() ? text : text.substring(1);
        int end = digits.length();
        for (int i = 0; i < digits.length(); i++) {
            if (!Character.isDigit(digits.charAt(i))) {
                end = i;
                break;
            }
        }
        StringBuilder whole = new StringBuilder(digits.substring(0, end));
        for (int i = whole.length() - 3; i > 0; i -= 3) {
            whole.insert(i, ',');
        }
        return sign + whole + digits.substring(end);
    }

    /**
     * @return the value rounded to two decimal places
     */
    public static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /**
     * @return the number in the text rounded to two decimal places, e.g. "58.8235" gives "58.82";
     *         text that is not a number is returned unchanged
     */
    public static String round(String number) {
        try {
            return String.valueOf(round(Double.parseDouble(number.trim())));
        } catch (RuntimeException e) {
            return number;
        }
    }

    /**
     * @return the byte count in megabytes with two decimals, e.g. "1.50 MB"
     */
    public static String formatMB(long bytes) {
        return String.format(Locale.ROOT, "%,.2f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * @return the byte count in whole kilobytes with digit grouping, e.g. "2,048 KB"
     */
    public static String numberInK(long bytes) {
        return addCommas(String.valueOf(bytes / 1024)) + " KB";
    }

    /**
     * @return the milliseconds with digit grouping, e.g. "1,234 ms"
     */
    public static String formatDurationInMs(long millis) {
        return addCommas(String.valueOf(millis)) + " ms";
    }

    /**
     * Formats a length of time, e.g. 93784000 ms gives "1 Day, 2 Hours, 3 Minutes, 4 Seconds".
     * Leading zero units are left out.
     */
    public static String formatLongAsUpTimeString(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long[] amounts = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = {"Day", "Hour", "Minute", "Second"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (sb.length() == 0 && amounts[i] == 0 && i < amounts.length - 1) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(amounts[i]).append(' ').append(units[i]).append(amounts[i] == 1 ? "" : "s");
        }
        return sb.toString();
    }

    /**
     * @return a new format for date and time to the millisecond: yyyy-MM-dd HH:mm:ss.SSS
     */
    public static DateFormat getFullDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);
    }

    /**
     * @return the date and time as yyyy-MM-dd HH:mm:ss
     */
    public static String formatDataTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(date);
    }

    /**
     * @return the date as yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date);
    }

    /**
     * @return the time of day as HH:mm:ss
     */
    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(date);
    }

    /**
     * @return the HTTP status code with its reason, e.g. "404 Not Found"; the bare code when it is
     *         not a known one
     */
    public static String resultCodeToEnglish(int code) {
        String reason;
        switch (code) {
            case 100: reason = "Continue"; break;
            case 101: reason = "Switching Protocols"; break;
            case 200: reason = "OK"; break;
            case 201: reason = "Created"; break;
            case 202: reason = "Accepted"; break;
            case 204: reason = "No Content"; break;
            case 206: reason = "Partial Content"; break;
            case 301: reason = "Moved Permanently"; break;
            case 302: reason = "Found"; break;
            case 303: reason = "See Other"; break;
            case 304: reason = "Not Modified"; break;
            case 307: reason = "Temporary Redirect"; break;
            case 308: reason = "Permanent Redirect"; break;
            case 400: reason = "Bad Request"; break;
            case 401: reason = "Unauthorized"; break;
            case 403: reason = "Forbidden"; break;
            case 404: reason = "Not Found"; break;
            case 405: reason = "Method Not Allowed"; break;
            case 406: reason = "Not Acceptable"; break;
            case 408: reason = "Request Timeout"; break;
            case 409: reason = "Conflict"; break;
            case 410: reason = "Gone"; break;
            case 413: reason = "Payload Too Large"; break;
            case 415: reason = "Unsupported Media Type"; break;
            case 429: reason = "Too Many Requests"; break;
            case 500: reason = "Internal Server Error"; break;
            case 501: reason = "Not Implemented"; break;
            case 502: reason = "Bad Gateway"; break;
            case 503: reason = "Service Unavailable"; break;
            case 504: reason = "Gateway Timeout"; break;
            default: return String.valueOf(code);
        }
        return code + " " + reason;
    }

    /**
     * @return each word with its first letter in upper case, words joined by one space, e.g.
     *         "non_heap" gives "Non Heap"
     */
    public static String camelCase(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String word : text.trim().split("[\\s_\\-]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /**
     * Appends the frames of the throwable (not its message), one escaped line each, to the HTML.
     */
    public static void stackTraceToHTMLString(Throwable throwable, StringBuilder html) {
        for (StackTraceElement frame : throwable.getStackTrace()) {
            html.append("&nbsp;&nbsp;&nbsp;&nbsp;at ").append(htmlEscape(frame)).append("<br>");
        }
    }

    /**
     * Renders frames as HTML lines; null frames (and a null array) are skipped.
     *
     * @param decompileLinks each frame links to the decompiler page for its class, method and line
     * @param oldestFirst    the frames are listed from the oldest call to the newest
     */
    public static String stackTraceToFormattedHtml(StackTraceElement[] frames, boolean decompileLinks,
            boolean oldestFirst) {
        StringBuilder html = new StringBuilder();
        if (frames == null) {
            return "";
        }
        for (int i = 0; i < frames.length; i++) {
            StackTraceElement frame = frames[oldestFirst ? frames.length - 1 - i : i];
            if (frame == null) {
                continue;
            }
            String text = htmlEscape(frame);
            if (decompileLinks) {
                text = Link.reactorCommandHref("decompile", "&classname=" + urlEscape(frame.getClassName())
                        + "&method=" + urlEscape(frame.getMethodName()) + "&lineNo=" + frame.getLineNumber(), text,
                        "frNavigate");
            }
            html.append("at ").append(text).append("<br/>");
        }
        return html.toString();
    }
}
