/*
 * Declares one cancel method taking a boolean flag and returning a boolean.
 */
package com.mivorio.dev245803.app667319;

public interface Cancelable {
    boolean cancel(boolean mayInterrupt);
}
