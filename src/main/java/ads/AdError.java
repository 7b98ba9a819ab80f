/*
 * Holds an immutable ad error made of a code, a message, a domain and an optional cause that is
 * itself an AdError, and turns it into JSON or a z2_2 value. toJson walks the cause chain
 * recursively, and toString prints that JSON with two-space indentation, falling back to fixed
 * text if building it throws.
 */
package ads;

import l1.z2_2;

import org.json.JSONException;
import org.json.JSONObject;

public class AdError {

    private final String message;
    private final int code;
    private final String domain;
    private final AdError cause;

    /**
     * Creates an AdError object without a cause
     *
     * @param errorCode   The error code
     * @param message     The error description
     * @param errorDomain The error domain
     */
    public AdError(int errorCode, String message, String errorDomain) {
        this(errorCode, message, errorDomain, null);
    }

    public AdError(int errorCode, String message, String errorDomain, AdError cause) {
        this.code = errorCode;
        this.message = message;
        this.domain = errorDomain;
        this.cause = cause;
    }

    /**
     * @return The error code
     */
    public int getCode() {
        return code;
    }

    /**
     * @return The error domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @return The error message
     */
    public String getMessage() {
        return message;
    }

    public final z2_2 toResponseError() {
        // The cause is rebuilt from only its own code, message and domain, with the other
        // arguments null, so anything deeper in the chain is not passed on.
        return new z2_2(code, message, domain, cause == null ? null :
                new z2_2(cause.code, cause.message, cause.domain, null, null), null);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject output = new JSONObject();
        output.put("Code", code);
        output.put("Message", message);
        output.put("Domain", domain);
        if (cause == null) {
            // A missing cause is written as the string "null", not as JSON null.
            output.put("Cause", "null");
        } else {
            // Each deeper cause nests as its own object.
            output.put("Cause", cause.toJson());
        }
        return output;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString(2);
        } catch (JSONException e) {
            return "Error forming toString output.";
        }
    }
}
