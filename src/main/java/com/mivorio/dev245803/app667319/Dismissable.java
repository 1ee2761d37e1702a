/*
 * Contract pairing a dismiss action with a query for dismissed state.
 */
package com.mivorio.dev245803.app667319;

public interface Dismissable {
    public boolean isDismissed();
    public void dismiss();
}
