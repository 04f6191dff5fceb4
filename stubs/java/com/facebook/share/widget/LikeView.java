// Stand-in for Facebook's SDK (a sign-in service, not rebuilt here): only the kinds of object
// that can be liked.
package com.facebook.share.widget;

public class LikeView {
    public enum ObjectType {
        PAGE
    }
}
