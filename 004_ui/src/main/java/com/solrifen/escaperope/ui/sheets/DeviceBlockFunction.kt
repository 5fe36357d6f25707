/*
 * Adapts DeviceActions.block into a Function1 by delegating invoke to the bound reference.
 */
package com.solrifen.escaperope.ui.sheets

private class DeviceBlockFunction(receiver: DeviceActions) : Function1<Boolean, Unit> by receiver::block
