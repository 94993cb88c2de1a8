package com.st.controllers;

/**
 * Controller of the SigFox panel. The tree holds no SigFox-specific call or member, so the panel only
 * shows its title; ConfigController keeps the instance (setInstanceSigFox).
 */
public class SigFoxWindowController {
}
