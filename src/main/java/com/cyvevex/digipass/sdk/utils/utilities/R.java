package com.cyvevex.digipass.sdk.utils.utilities;

public class R {}
