// Stand-in for Minecraft's ServerLevel under its Fabric intermediary name.
package net.minecraft;

public class class_3218 extends class_1937 {
    public class_3218(class_5321<class_1937> dimension) { super(dimension); }
}
