package com.zentafen.m.common;

/**
 * Posted sticky by {@link AgreementUtil#initialize()} once the start-up work is done; the splash
 * screen waits for it before it opens the home screen.
 */
public class TaskCompletedEvent {
}
