/* Stand-in for the host's template library: a short answer (toast or message) to an action. */
package com.valbevan.fusionreactor.plugin.template.page;

import java.util.LinkedHashMap;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * The answer to an action: a title, a message and its kind. It is sent alone or with a page.
 */
public class ResponsePage implements IJson {

    public enum ResponseType {
        Success, Info, Error
    }

    public enum Location {
        toast
    }

    private final String title;
    private final String message;
    private final ResponseType type;
    private boolean sticky;
    private Location location;
    private String chatEvent;

    public ResponsePage(String title, String message, ResponseType type) {
        this.title = title;
        this.message = message;
        this.type = type;
    }

    public ResponsePage(String message, ResponseType type) {
        this(null, message, type);
    }

    public static ResponsePage successResponse(String message) {
        return new ResponsePage("Success", message, ResponseType.Success);
    }

    public static ResponsePage errorResponse(String message) {
        return new ResponsePage("Error", message, ResponseType.Error);
    }

    /**
     * @return an error response with the exception's message (its class name when it has none)
     */
    public static ResponsePage exceptionResponse(Exception e) {
        return errorResponse(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
    }

    public boolean isSuccess() {
        return type == ResponseType.Success;
    }

    public ResponsePage setSticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    public ResponsePage setLocation(Location location) {
        this.location = location;
        return this;
    }

    public ResponsePage setChatEvent(String chatEvent) {
        this.chatEvent = chatEvent;
        return this;
    }

    @Override
    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("type", "response");
        json.put("responseType", type);
        json.put("success", isSuccess());
        json.put("title", title);
        json.put("message", message);
        json.put("sticky", sticky);
        json.put("location", location);
        json.put("chatEvent", chatEvent);
        return SerializeJson.serialize(json);
    }
}
