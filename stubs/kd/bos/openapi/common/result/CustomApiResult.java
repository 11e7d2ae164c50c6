// Stand-in for the platform class kd.bos.openapi.common.result.CustomApiResult: the answer of an API call.
package kd.bos.openapi.common.result;

public class CustomApiResult {

    private boolean status;

    private String errorCode;

    private String message;

    private Object data;

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
