/*
 * Empty interface: it declares no methods or constants at all.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

public interface GameFeatIconAdHandler {
}
