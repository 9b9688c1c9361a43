/*
 * Account request whose reply AccountProxy publishes as RES_LOGIN.
 */
package com.lanvolia.heart.command;

/**
 * 登录：CMD_LOGIN → RES_LOGIN {"success","status"}。
 */
public class LoginCommand extends AccountProxy {
    public LoginCommand() {
        super("RES_LOGIN");
    }
}
