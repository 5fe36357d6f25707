/*
 * Adapts DeviceActions.mirrorNotifications into a Function1 by delegating invoke to the bound
 * reference.
 */
package com.solrifen.escaperope.ui.sheets

private class DeviceMirrorNotificationsFunction(receiver: DeviceActions) : Function1<Boolean, Unit> by receiver::mirrorNotifications
