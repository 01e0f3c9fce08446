package com.privotor.shisanshui;

/**
 * Has no members, so it carries no behaviour of its own.
 */
public final class VoiceDiagnosticPolicy$$ExternalSyntheticBackport0 {}
