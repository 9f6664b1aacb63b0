/*
 * A mutable record for one feature module: id, display text, icon key, target activity, group, and
 * locked and default-on flags.
 */
package com.mivator.pan;

public class Module {
    public String id, name, desc, icon, activity;
    public boolean locked, defaultOn = true;
    public String group = "功能";

    public Module(String id, String name, String desc, String icon, String activity, String group) {
        this.id = id; this.name = name; this.desc = desc; this.icon = icon; this.activity = activity; this.group = group;
    }
}
