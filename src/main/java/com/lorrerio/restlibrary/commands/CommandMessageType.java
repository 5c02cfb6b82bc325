/*
 * One kind of remote command: isMyType tells from the message's "action" whether this type
 * handles it, and handleIntent carries it out. Subclasses register with CommandsManager. Written in
 * Java so that each Kotlin subclass declares the nullability of context and data it needs.
 */
package com.lorrerio.restlibrary.commands;

import android.content.Context;

import com.google.gson.JsonObject;

public abstract class CommandMessageType {

    public abstract boolean isMyType(Context context, JsonObject data);

    public abstract void handleIntent(Context context, JsonObject data);
}
