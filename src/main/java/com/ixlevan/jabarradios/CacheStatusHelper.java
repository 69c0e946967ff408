package com.ixlevan.jabarradios;

/**
 * Held by a station while its cache service is bound and dropped when the service goes away;
 * the stations call nothing on it.
 */
final class CacheStatusHelper {
}
