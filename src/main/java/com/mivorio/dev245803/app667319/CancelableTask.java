/*
 * Subtype of Cancelable that declares no methods of its own.
 */
package com.mivorio.dev245803.app667319;

public interface CancelableTask extends Cancelable {

}
