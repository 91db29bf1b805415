/*
 * Holds the HTTP status code and body text that HttpClient returns.
 */
package app.http;

public class Response {

    private int code;
    private String responseStr;

    public Response(int code, String responseStr) {
        this.code = code;
        this.responseStr = responseStr;
    }

    public int getCode() {
        return code;
    }

    public String getResponseStr() {
        return responseStr;
    }

    /**
     * Only codes 200 to 299 count; the code 0 that execute returns after an IOException reads as a
     * failure.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return "Response{" +
                "code=" + code +
                ", responseStr='" + responseStr + '\'' +
                '}';
    }
}
