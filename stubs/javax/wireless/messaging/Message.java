/*
 * Compile-time stand-in for the Wireless Messaging API (JSR 120), which no served package holds:
 * only the members GameMenu calls. The phone supplies the real API; the SMS service is billing
 * and is not rebuilt here.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
