/*
 * Stand-in for androidx.webkit's JavaScriptReplyProxy: posts a message back to the page that sent
 * one. The page side (a test or the start example) gives its own.
 */
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
