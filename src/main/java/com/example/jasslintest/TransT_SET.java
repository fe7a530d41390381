package com.example.jasslintest;

/**
 * Decoder of factory 2's frames. Nothing tells them from factory 1's but the baud rate and the
 * start command that Jasslin sends, so this adds nothing to Jasslin_SET.
 */
public class TransT_SET extends Jasslin_SET {
}
