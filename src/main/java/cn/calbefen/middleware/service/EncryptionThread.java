/*
 * Adds nothing; it inherits MiddleEncryThread's behaviour unchanged in this package.
 */
package cn.calbefen.middleware.service;

import cn.calbefen.common.thread.MiddleEncryThread;

public class EncryptionThread extends MiddleEncryThread {
}
