/*
 * Binder interface that adds no methods to IInterface.
 */
package com.selredex.double_another.service;

import android.os.IInterface;

public interface IRemoteService extends IInterface {
}
