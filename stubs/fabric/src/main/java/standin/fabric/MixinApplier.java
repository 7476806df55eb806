// Stand-in for the Mixin runtime that Fabric runs at launch: it defines each target class with the mixins
// merged that the mixin configs named in fabric.mod.json list for this side. It knows only what the
// project's server mixins use: @Accessor getters, @Unique fields and @Inject handlers at RETURN.
package standin.fabric;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MixinApplier implements Opcodes {
    private static final Pattern PACKAGE = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern STRING = Pattern.compile("\"([^\"]+)\"");
    private static final String CALLBACK = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    private MixinApplier() {}

    /** Applies the common and the {@code side} mixins; {@code game} is a lookup in the targets' package. */
    public static void apply(String side, MethodHandles.Lookup game) throws IOException, IllegalAccessException {
        ClassLoader loader = MixinApplier.class.getClassLoader();
        Map<String, ClassNode> targets = new LinkedHashMap<>();
        for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
            for (String config : list(read(mod.openStream()), "mixins")) {
                String json = read(loader.getResourceAsStream(config));
                Matcher pkg = PACKAGE.matcher(json);
                pkg.find();
                List<String> names = list(json, "mixins");
                names.addAll(list(json, side));
                for (String name : names) {
                    ClassNode mixin = node(loader, pkg.group(1) + "." + name);
                    // Only the first @Mixin target is used, while Mixin applies a mixin to every
                    // class it lists.
                    Type target = (Type) ((List<?>) value(annotation(mixin.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;"), "value")).get(0);
                    merge(mixin, targets.computeIfAbsent(target.getClassName(), n -> node(loader, n)));
                }
            }
        }
        for (ClassNode target : targets.values()) {
            ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(out);
            game.defineClass(out.toByteArray());
        }
    }

    private static void merge(ClassNode mixin, ClassNode target) {
        if ((mixin.access & ACC_INTERFACE) != 0) {
            target.interfaces.add(mixin.name);
            for (MethodNode accessor : mixin.methods) {
                // Only getter accessors that name their field in value are built; Mixin also makes
                // setters and derives the field from a getX or setX method name, which fails here.
                String name = (String) value(annotation(accessor.visibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Accessor;"), "value");
                FieldNode field = target.fields.stream().filter(f -> f.name.equals(name)).findFirst().orElseThrow();
                MethodNode getter = new MethodNode(ACC_PUBLIC, accessor.name, accessor.desc, null, null);
                getter.visitVarInsn(ALOAD, 0);
                getter.visitFieldInsn(GETFIELD, target.name, name, field.desc);
                getter.visitInsn(Type.getType(field.desc).getOpcode(IRETURN));
                target.methods.add(getter);
            }
            return;
        }
        // Merged, the mixin's references to itself are references to the target.
        ClassNode copy = new ClassNode();
        mixin.accept(new ClassRemapper(copy, new SimpleRemapper(mixin.name, target.name)));
        // Only @Unique fields and @Inject handlers are copied, while Mixin also merges the mixin's
        // other methods, unique helpers included.
        for (FieldNode field : copy.fields) {
            if (annotation(field.visibleAnnotations, "Lorg/spongepowered/asm/mixin/Unique;") != null) target.fields.add(field);
        }
        for (MethodNode handler : copy.methods) {
            AnnotationNode inject = annotation(handler.visibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
            if (inject == null) continue;
            String method = (String) ((List<?>) value(inject, "method")).get(0);
            // Only the first method selector is read, and the handler runs before each return
            // whatever its at says.
            for (MethodNode m : target.methods) if (m.name.equals(method)) callBeforeReturns(target.name, m, handler);
            target.methods.add(handler);
        }
    }

    /** Before each return the handler gets the method's arguments and a callback holding the value returned. */
    private static void callBeforeReturns(String owner, MethodNode method, MethodNode handler) {
        Type returned = Type.getReturnType(method.desc);
        String value = returned.getSort() >= Type.ARRAY ? "Ljava/lang/Object;" : returned.getDescriptor();
        int slot = method.maxLocals;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn.getOpcode() != returned.getOpcode(IRETURN)) continue;
            InsnList call = new InsnList();
            call.add(new VarInsnNode(returned.getOpcode(ISTORE), slot));
            call.add(new VarInsnNode(ALOAD, 0));
            int local = 1;
            for (Type arg : Type.getArgumentTypes(method.desc)) {
                call.add(new VarInsnNode(arg.getOpcode(ILOAD), local));
                local += arg.getSize();
            }
            call.add(new TypeInsnNode(NEW, CALLBACK));
            call.add(new InsnNode(DUP));
            call.add(new LdcInsnNode(method.name));
            // The callback is built as not cancellable whatever the annotation says, and the value
            // stored before the call is reloaded after it, so the method returns what it would
            // have; Mixin reads the return value back from a cancellable callback.
            call.add(new InsnNode(ICONST_0));
            call.add(new VarInsnNode(returned.getOpcode(ILOAD), slot));
            call.add(new MethodInsnNode(INVOKESPECIAL, CALLBACK, "<init>", "(Ljava/lang/String;Z" + value + ")V", false));
            call.add(new MethodInsnNode(INVOKESPECIAL, owner, handler.name, handler.desc, false));
            call.add(new VarInsnNode(returned.getOpcode(ILOAD), slot));
            method.instructions.insertBefore(insn, call);
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        if (annotations != null) for (AnnotationNode a : annotations) if (a.desc.equals(desc)) return a;
        return null;
    }

    private static Object value(AnnotationNode annotation, String key) {
        for (int i = 0; i < annotation.values.size(); i += 2) if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        return null;
    }

    private static List<String> list(String json, String key) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (m.find()) for (Matcher s = STRING.matcher(m.group(1)); s.find(); ) names.add(s.group(1));
        return names;
    }

    private static ClassNode node(ClassLoader loader, String className) {
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) { new ClassReader(in).accept(node, 0); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        return node;
    }

    private static String read(InputStream in) throws IOException {
        try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }
}
