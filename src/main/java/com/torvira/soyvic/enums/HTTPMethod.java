/*
 * The two request kinds, Get and Post, that Api.getURL takes.
 */
package com.torvira.soyvic.enums;

public enum HTTPMethod {
    Get, Post
}
