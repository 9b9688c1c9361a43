/*
 * Account request whose reply AccountProxy publishes as RES_REGISTER.
 */
package com.lanvolia.heart.command;

/**
 * 注册：CMD_REGISTER → RES_REGISTER {"success","status"}。
 */
public class RegisterCommand extends AccountProxy {
    public RegisterCommand() {
        super("RES_REGISTER");
    }
}
