package com.velteno.liboffers.model;

/**
 * Carries the outcome of a call back to its caller: success, the reason of a failure, and the result.
 */
public class CallbackContainer<T>
{
    private boolean success;
    private String reason;
    private T result;

    public boolean getSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public String getReason()
    {
        return reason;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    public T getResult()
    {
        return result;
    }

    public void setResult(T result)
    {
        this.result = result;
    }
}
