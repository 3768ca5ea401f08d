/*
 * Shared constants: version text, a zero success code, a retry limit, and negative error codes
 * -4600 to -4607.
 */
package com.cyvevex;

public interface ErrorCodes
{
    String VERSION = "4.21.3";
    int SUCCESS_CODE = 0;
    int MAX_RETRIES = 15;
    int ERROR_4600 = -4600;
    int ERROR_4601 = -4601;
    int ERROR_4602 = -4602;
    int ERROR_4603 = -4603;
    int ERROR_4604 = -4604;
    int ERROR_4605 = -4605;
    int ERROR_4606 = -4606;
    int ERROR_4607 = -4607;
}
