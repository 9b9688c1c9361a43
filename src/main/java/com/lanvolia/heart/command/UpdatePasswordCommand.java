/*
 * An AccountProxy whose only setting is the reply notification name passed to its constructor.
 */
package com.lanvolia.heart.command;

/**
 * 重置密码：CMD_UPDATE_PASSWORD → RES_UOPDATE_PASSWORD {"success","status"}（回复名按界面监听的拼写）。
 */
public class UpdatePasswordCommand extends AccountProxy {
    public UpdatePasswordCommand() {
        super("RES_UOPDATE_PASSWORD");
    }
}
