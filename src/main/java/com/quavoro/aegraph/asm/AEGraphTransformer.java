/*
 * Rewrites the bytecode of four classes as the launch wrapper loads them, adding static calls to
 * hook methods at the start of chosen methods or before their returns. transform picks a per-class
 * patcher by transformed name. patch parses the class into an ASM tree, runs the patcher on it,
 * and writes a new class only if the patcher reports that it found a target. Each patcher sets the
 * public volatile flags for the hooks it added. Helper methods compute argument slots and build an
 * Object[] of arguments. The injected code depends on the hook classes, whose methods must exist
 * with exactly the descriptors written here.
 */
package com.quavoro.aegraph.asm;

import net.minecraft.launchwrapper.IClassTransformer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Transforms four AE2 classes, each with its own driver:
 * <ul>
 *   <li>{@code CraftingGridCache} — pattern rebuilds, job calculation entry and job submission</li>
 *   <li>{@code CraftingCPUCluster} — item injection, job submission and crafting update</li>
 *   <li>{@code DualityInterface} — fast feed</li>
 *   <li>{@code GridStorageCache} — deferred cell updates</li>
 * </ul>
 *
 * The patched bytecode contains calls into {@code com.quavoro.aegraph.ae.Hooks},
 * so if no target method can be found the class is left untouched and only a
 * log entry is written.
 */
public class AEGraphTransformer implements IClassTransformer, Opcodes {

    /**
     * Named logger for patch results; each patcher logs its own missing-target messages through
     * it.
     */
    private static final Logger LOG = LogManager.getLogger("AEGraph");

    /**
     * Internal name with slashes, as MethodInsnNode owners need, not the dotted form used for
     * class matching.
     */
    private static final String HOOKS = "com/quavoro/aegraph/ae/Hooks";

    // AE2 class names as seen after transformation, and descriptors used for matching
    private static final String GRID_CACHE = "appeng.me.cache.CraftingGridCache";
    /**
     * Field descriptors compared against Type.getDescriptor() of method arguments and return
     * types, so they keep the L...; form.
     */
    private static final String WORLD = "Lnet/minecraft/world/World;";
    private static final String IGRID = "Lappeng/api/networking/IGrid;";
    private static final String SOURCE = "Lappeng/api/networking/security/BaseActionSource;";
    private static final String ITEM = "Lappeng/api/storage/data/IAEItemStack;";
    private static final String CALLBACK = "Lappeng/api/networking/crafting/ICraftingCallback;";
    private static final String FUTURE = "Ljava/util/concurrent/Future;";
    private static final String JOB = "Lappeng/api/networking/crafting/ICraftingJob;";
    private static final String REQUESTER = "Lappeng/api/networking/crafting/ICraftingRequester;";
    private static final String ICPU = "Lappeng/api/networking/crafting/ICraftingCPU;";
    private static final String LINK = "Lappeng/api/networking/crafting/ICraftingLink;";

    /**
     * Dotted name, matched against transformedName in transform.
     */
    private static final String CPU = "appeng.me.cluster.implementations.CraftingCPUCluster";
    /**
     * Full descriptor (IGrid, ICraftingJob, BaseActionSource, ICraftingRequester) returning
     * ICraftingLink; submitJob on the CPU only matches on this exact shape, so arguments are at
     * slots 1 to 4.
     */
    private static final String CPU_SUBMIT_DESC =
            "(" + IGRID + JOB + SOURCE + REQUESTER + ")" + LINK;
    /**
     * The third argument, CraftingGridCache, sits in slot 3, which patchCpu loads for onCpuUpdate.
     */
    private static final String UPDATE_DESC =
            "(" + IGRID + "Lappeng/api/networking/energy/IEnergyGrid;Lappeng/me/cache/CraftingGridCache;)V";
    /**
     * Three single-slot reference arguments, so this, stack, mode and source occupy slots 0 to 3
     * in injectItems.
     */
    private static final String INJECT_DESC =
            "(Lappeng/api/storage/data/IAEStack;Lappeng/api/config/Actionable;" + SOURCE + ")Lappeng/api/storage/data/IAEStack;";

    private static final String INTERFACE = "appeng.helpers.DualityInterface";

    private static final String STORAGE_CACHE = "appeng.me.cache.GridStorageCache";
    private static final String CELL_UPDATE_DESC = "(Lappeng/api/networking/events/MENetworkCellArrayUpdate;)V";

    /**
     * Each flag is set to true when its injection is added; volatile so that writes made on the
     * class-loading thread are seen by readers on other threads.
     */
    public static volatile boolean patchedCellUpdate;
    public static volatile boolean patchedJobFactory;
    public static volatile boolean patchedCpu;
    public static volatile boolean patchedCpuSubmit;
    public static volatile boolean patchedCpuInject;
    public static volatile boolean patchedInterface;
    public static volatile boolean patchedPatternFilter;
    public static volatile boolean patchedRebuildDefer;
    public static volatile boolean patchedRebuildFlush;

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        // A null byte array is passed back as null, before any class-name check.
        if (basicClass == null) {
            return null;
        }
        // Catching Throwable keeps a failure in ASM or a patcher from stopping the class load; the
        // original bytes are returned instead.
        try {
            if (GRID_CACHE.equals(transformedName)) {
                return patch(basicClass, transformedName, this::patchGridCache);
            }
            if (CPU.equals(transformedName)) {
                return patch(basicClass, transformedName, this::patchCpu);
            }
            if (INTERFACE.equals(transformedName)) {
                return patch(basicClass, transformedName, this::patchInterface);
            }
            if (STORAGE_CACHE.equals(transformedName)) {
                return patch(basicClass, transformedName, this::patchStorageCache);
            }
        } catch (Throwable t) {
            // The class stays unpatched
            LOG.error("Failed to patch " + transformedName + ", leaving it untouched", t);
        }
        // Classes that are not among the four targets pass through unchanged.
        return basicClass;
    }

    /**
     * Shared driver: parse, patch, and write only if the patcher returns true; otherwise the
     * possibly half-edited tree is discarded and the input bytes are returned.
     */
    private static byte[] patch(byte[] bytes, String className, Patcher patcher) {
        ClassNode node = new ClassNode();
        // Flags 0 keep the existing stack map frames, so the hand-written FrameNodes are placed
        // among them.
        new ClassReader(bytes).accept(node, 0);
        if (!patcher.apply(node)) {
            LOG.error("Target method not found in {}, leaving it untouched", className);
            return bytes;
        }
        // Frames are inserted by hand; only max stack and locals are recomputed
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        LOG.info("Patched {}", className);
        return writer.toByteArray();
    }

    /**
     * Tests the static bit of the access flags; the matchers reject static methods because the
     * injected code treats slot 0 as 'this'.
     */
    private static boolean isStatic(MethodNode m) {
        return (m.access & ACC_STATIC) != 0;
    }

    /**
     * Matches by shape rather than exact descriptor: the first four arguments and the last must
     * fit, so extra arguments may sit between, e.g. six arguments with a CALLBACK last still
     * match.
     */
    private static boolean isBeginCraftingJob(MethodNode m) {
        if (!"beginCraftingJob".equals(m.name) || isStatic(m)) {
            return false;
        }
        Type[] args = Type.getArgumentTypes(m.desc);
        return args.length >= 5
                && FUTURE.equals(Type.getReturnType(m.desc).getDescriptor())
                && WORLD.equals(args[0].getDescriptor())
                && IGRID.equals(args[1].getDescriptor())
                && SOURCE.equals(args[2].getDescriptor())
                && ITEM.equals(args[3].getDescriptor())
                && CALLBACK.equals(args[args.length - 1].getDescriptor());
    }

    /**
     * Only the first three arguments are fixed, so overloads with trailing arguments also match;
     * patchGridCache searches those for a BaseActionSource.
     */
    private static boolean isGridSubmitJob(MethodNode m) {
        if (!"submitJob".equals(m.name) || isStatic(m)) {
            return false;
        }
        Type[] args = Type.getArgumentTypes(m.desc);
        return args.length >= 3
                && JOB.equals(args[0].getDescriptor())
                && REQUESTER.equals(args[1].getDescriptor())
                && ICPU.equals(args[2].getDescriptor());
    }

    /** Local variable slot of argument {@code index} (slot 0 is 'this'). */
    private static int slot(Type[] args, int index) {
        // Starts after 'this' and adds each earlier argument's size (2 for long and double, 1
        // otherwise); e.g. for (int, long, Object), index 2 gives 1 + 1 + 2 = 4.
        int slot = 1;
        for (int k = 0; k < index; k++) {
            slot += args[k].getSize();
        }
        return slot;
    }

    /** Pushes an Object[] holding all arguments, primitives boxed. */
    private static void pushArguments(InsnList list, Type[] args) {
        // Pushes the array length, then for each element DUP keeps the array reference on the
        // stack through AASTORE, so one array is left at the end.
        pushInt(list, args.length);
        list.add(new TypeInsnNode(ANEWARRAY, "java/lang/Object"));
        for (int k = 0; k < args.length; k++) {
            list.add(new InsnNode(DUP));
            pushInt(list, k);
            // getOpcode(ILOAD) picks the load matching the type: ILOAD, LLOAD, FLOAD, DLOAD or
            // ALOAD.
            list.add(new VarInsnNode(args[k].getOpcode(ILOAD), slot(args, k)));
            box(list, args[k]);
            list.add(new InsnNode(AASTORE));
        }
    }

    private static void pushInt(InsnList list, int value) {
        // ICONST_0 to ICONST_5 are consecutive opcodes, so adding the value gives the constant;
        // above 5, BIPUSH carries the value as a signed byte.
        if (value <= 5) {
            list.add(new InsnNode(ICONST_0 + value));
        } else {
            list.add(new IntInsnNode(BIPUSH, value));
        }
    }

    private static void box(InsnList list, Type type) {
        // Primitive sorts map to their wrapper class; objects and arrays hit the default case and
        // are stored as they are.
        String owner;
        switch (type.getSort()) {
            case Type.BOOLEAN:
                owner = "java/lang/Boolean";
                break;
            case Type.BYTE:
                owner = "java/lang/Byte";
                break;
            case Type.CHAR:
                owner = "java/lang/Character";
                break;
            case Type.SHORT:
                owner = "java/lang/Short";
                break;
            case Type.INT:
                owner = "java/lang/Integer";
                break;
            case Type.FLOAT:
                owner = "java/lang/Float";
                break;
            case Type.LONG:
                owner = "java/lang/Long";
                break;
            case Type.DOUBLE:
                owner = "java/lang/Double";
                break;
            default:
                return;
        }
        String desc = type.getDescriptor();
        // Builds e.g. (I)Ljava/lang/Integer; for an int, calling the wrapper's static valueOf.
        list.add(new MethodInsnNode(INVOKESTATIC, owner, "valueOf", "(" + desc + ")L" + owner + ";", false));
    }

    // ---- CraftingGridCache -------------------------------------------------

    private boolean patchGridCache(ClassNode cls) {
        // Local flags for the submitJob and beginCraftingJob patches; the updatePatterns result is
        // tracked in the static patchedPatternFilter field.
        boolean factory = false;
        boolean submit = false;

        for (MethodNode m : cls.methods) {
            if ("updatePatterns".equals(m.name) && "()V".equals(m.desc)) {
                // Call the hook before every return of the original body
                for (AbstractInsnNode insn : m.instructions.toArray()) {
                    // Only void RETURN instructions are matched, and updatePatterns is void; a
                    // path that ends by throwing skips the hook.
                    if (insn.getOpcode() == RETURN) {
                        InsnList h = new InsnList();
                        h.add(new VarInsnNode(ALOAD, 0));
                        h.add(new MethodInsnNode(INVOKESTATIC,
                                HOOKS,
                                "afterPatternsBuilt",
                                "(Lappeng/me/cache/CraftingGridCache;)V",
                                false));
                        m.instructions.insertBefore(insn, h);
                        patchedPatternFilter = true;
                    }
                }
                // The hook may defer the rebuild; deferred rebuilds are
                // flushed from onUpdateTick
                InsnList h = new InsnList();
                h.add(new VarInsnNode(ALOAD, 0));
                h.add(new MethodInsnNode(INVOKESTATIC,
                        HOOKS,
                        "deferPatternRebuild",
                        "(Lappeng/me/cache/CraftingGridCache;)Z",
                        false));
                // When deferPatternRebuild returns true the method returns at once; false jumps to
                // cont and the original body runs.
                LabelNode cont = new LabelNode();
                h.add(new JumpInsnNode(IFEQ, cont));
                h.add(new InsnNode(RETURN));
                h.add(cont);
                // At cont nothing has been stored or left on the stack yet, so the frame equals
                // the method's entry frame and F_SAME is enough.
                h.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                // insert puts the block first in the method; since this runs after the RETURN
                // scan, its early RETURN does not receive the afterPatternsBuilt call.
                m.instructions.insert(h);
                patchedRebuildDefer = true;
            }
            if ("onUpdateTick".equals(m.name) && "()V".equals(m.desc)) {
                // At the start of each tick, if takeDeferredRebuild returns true, updatePatterns
                // is invoked directly; INVOKESPECIAL calls exactly this class's method.
                InsnList h = new InsnList();
                h.add(new VarInsnNode(ALOAD, 0));
                h.add(new MethodInsnNode(INVOKESTATIC,
                        HOOKS,
                        "takeDeferredRebuild",
                        "(Lappeng/me/cache/CraftingGridCache;)Z",
                        false));
                LabelNode cont = new LabelNode();
                h.add(new JumpInsnNode(IFEQ, cont));
                h.add(new VarInsnNode(ALOAD, 0));
                h.add(new MethodInsnNode(INVOKESPECIAL,
                        "appeng/me/cache/CraftingGridCache",
                        "updatePatterns",
                        "()V",
                        false));
                h.add(cont);
                h.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                m.instructions.insert(h);
                patchedRebuildFlush = true;
            }
            if (isGridSubmitJob(m)) {
                Type[] args = Type.getArgumentTypes(m.desc);
                // Picks the last BaseActionSource argument after the first three; if there is
                // none, null is passed to chooseCpu.
                int src = -1;
                for (int k = 3; k < args.length; k++) {
                    if (SOURCE.equals(args[k].getDescriptor())) {
                        src = k;
                    }
                }
                // Replace the 'cpu' parameter with the CPU chosen by the hook
                InsnList h = new InsnList();
                h.add(new VarInsnNode(ALOAD, 0));
                // Loads the job (argument 0) and the cpu (argument 2); slot() accounts for wide
                // types before them.
                h.add(new VarInsnNode(ALOAD, slot(args, 0)));
                h.add(new VarInsnNode(ALOAD, slot(args, 2)));
                if (src >= 0) {
                    h.add(new VarInsnNode(ALOAD, slot(args, src)));
                } else {
                    h.add(new InsnNode(ACONST_NULL));
                }
                h.add(new MethodInsnNode(INVOKESTATIC,
                        HOOKS,
                        "chooseCpu",
                        "(Lappeng/me/cache/CraftingGridCache;" + JOB + ICPU + SOURCE + ")" + ICPU,
                        false));
                // Overwrites the cpu argument slot with the hook result, so the original body only
                // ever sees the chosen CPU.
                h.add(new VarInsnNode(ASTORE, slot(args, 2)));
                m.instructions.insert(h);
                submit = true;
            }
            if (isBeginCraftingJob(m)) {
                InsnList h = new InsnList();
                h.add(new VarInsnNode(ALOAD, 0));
                // The descriptor string is passed so the hook can tell which overload was entered,
                // together with all arguments in an Object[].
                h.add(new LdcInsnNode(m.desc));
                pushArguments(h, Type.getArgumentTypes(m.desc));
                h.add(new MethodInsnNode(INVOKESTATIC,
                        HOOKS,
                        "beginCraftingJob",
                        "(Lappeng/me/cache/CraftingGridCache;Ljava/lang/String;[Ljava/lang/Object;)" + FUTURE,
                        false));
                LabelNode cont = new LabelNode();
                // DUP keeps one copy for ARETURN; IFNULL consumes the other.
                h.add(new InsnNode(DUP));
                h.add(new JumpInsnNode(IFNULL, cont));
                h.add(new InsnNode(ARETURN));
                h.add(cont);
                // A non-null future from the hook is returned; on null the
                // value is dropped and the original body runs
                h.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/util/concurrent/Future"}));
                h.add(new InsnNode(POP));
                m.instructions.insert(h);
                factory = true;
            }
        }

        // A missing submitJob is only logged; the class is still written if another patch applied.
        if (!submit) {
            LOG.error("CraftingGridCache.submitJob not found, graph CPUs will not be preferred");
        }
        if (!patchedPatternFilter) {
            LOG.error("CraftingGridCache.updatePatterns not found, exclusive remote buses won't work");
        }
        patchedJobFactory = factory;
        // The class is rewritten if at least one of the three kinds of patch was added.
        return factory || submit || patchedPatternFilter;
    }

    // ---- GridStorageCache --------------------------------------------------

    private boolean patchStorageCache(ClassNode cls) {
        // Both methods must be found, since one hook defers and the other flushes.
        boolean hasUpdate = false;
        boolean hasTick = false;
        for (MethodNode m : cls.methods) {
            if ("cellUpdate".equals(m.name) && CELL_UPDATE_DESC.equals(m.desc)) {
                // The hook may defer the update; deferred updates are flushed
                // from onUpdateTick
                InsnList h = new InsnList();
                // At cellUpdate entry, a true result from deferCellUpdate returns before the
                // original body runs.
                h.add(new VarInsnNode(ALOAD, 0));
                h.add(new MethodInsnNode(
                        INVOKESTATIC, HOOKS, "deferCellUpdate", "(Lappeng/me/cache/GridStorageCache;)Z", false));
                LabelNode cont = new LabelNode();
                h.add(new JumpInsnNode(IFEQ, cont));
                h.add(new InsnNode(RETURN));
                h.add(cont);
                h.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                m.instructions.insert(h);
                hasUpdate = true;
            }
            if ("onUpdateTick".equals(m.name) && "()V".equals(m.desc)) {
                InsnList h = new InsnList();
                h.add(new VarInsnNode(ALOAD, 0));
                h.add(new MethodInsnNode(
                        INVOKESTATIC, HOOKS, "takeDeferredCellUpdate", "(Lappeng/me/cache/GridStorageCache;)Z", false));
                LabelNode cont = new LabelNode();
                h.add(new JumpInsnNode(IFEQ, cont));
                // Run the deferred update as cellUpdate(null)
                h.add(new VarInsnNode(ALOAD, 0));
                h.add(new InsnNode(ACONST_NULL));
                h.add(new MethodInsnNode(INVOKEVIRTUAL, "appeng/me/cache/GridStorageCache", "cellUpdate", CELL_UPDATE_DESC, false));
                h.add(cont);
                h.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                m.instructions.insert(h);
                hasTick = true;
            }
        }
        // The patch counts only when both injections were added; returning false makes patch
        // discard the tree, so a lone defer is never written.
        patchedCellUpdate = hasUpdate && hasTick;
        if (hasUpdate != hasTick) {
            // Deferring without flushing would lose cell updates
            LOG.error("GridStorageCache: only one of cellUpdate/onUpdateTick found, not patched");
        }
        return patchedCellUpdate;
    }

    // ---- DualityInterface --------------------------------------------------

    private boolean patchInterface(ClassNode cls) {
        // Stops at the first hasItemsToSend()Z and injects a call to FastFeed before the original
        // body, with no way to skip it.
        for (MethodNode m : cls.methods) {
            if ("hasItemsToSend".equals(m.name) && "()Z".equals(m.desc)) {
                InsnList h = new InsnList();
                h.add(new VarInsnNode(ALOAD, 0));
                h.add(new MethodInsnNode(INVOKESTATIC,
                        "com/quavoro/aegraph/item/FastFeed",
                        "beforeHasItemsToSend",
                        "(Lappeng/helpers/DualityInterface;)V",
                        false));
                m.instructions.insert(h);
                patchedInterface = true;
                // Returns at once, so only one method is patched in this class.
                return true;
            }
        }
        return false;
    }

    // ---- CraftingCPUCluster ------------------------------------------------

    private boolean patchCpu(ClassNode cls) {
        boolean update = false;
        for (MethodNode m : cls.methods) {
            if ("injectItems".equals(m.name) && INJECT_DESC.equals(m.desc)) {
                InsnList h = new InsnList();
                // Loads this, stack, mode and source, the four slots given by INJECT_DESC.
                for (int k = 0; k <= 3; k++) {
                    h.add(new VarInsnNode(ALOAD, k));
                }
                h.add(new MethodInsnNode(INVOKESTATIC,
                        HOOKS,
                        "cpuPassThrough",
                        "(Lappeng/me/cluster/implementations/CraftingCPUCluster;Lappeng/api/storage/data/IAEStack;Lappeng/api/config/Actionable;"
                                + "Lappeng/api/networking/security/BaseActionSource;)Z",
                        false));
                LabelNode cont = new LabelNode();
                // If cpuPassThrough returns true, the method returns its own input stack at once;
                // false falls through to the original body.
                h.add(new JumpInsnNode(IFEQ, cont));
                h.add(new VarInsnNode(ALOAD, 1));
                h.add(new InsnNode(ARETURN));
                h.add(cont);
                h.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                m.instructions.insert(h);
                patchedCpuInject = true;
            }
            if ("submitJob".equals(m.name) && CPU_SUBMIT_DESC.equals(m.desc)) {
                // Replace the 'job' parameter (slot 2) with the hook's result
                InsnList h = new InsnList();
                h.add(new VarInsnNode(ALOAD, 0));
                // Slot 1 is the grid, so slot 2 holds the job; the hook result replaces it before
                // the body reads it.
                h.add(new VarInsnNode(ALOAD, 2));
                h.add(new MethodInsnNode(INVOKESTATIC,
                        HOOKS,
                        "jobForCpu",
                        "(Lappeng/me/cluster/implementations/CraftingCPUCluster;" + JOB + ")" + JOB,
                        false));
                h.add(new VarInsnNode(ASTORE, 2));
                m.instructions.insert(h);
                patchedCpuSubmit = true;
            }
            if ("updateCraftingLogic".equals(m.name) && UPDATE_DESC.equals(m.desc)) {
                InsnList h = new InsnList();
                h.add(new VarInsnNode(ALOAD, 0));
                // Slot 3 is the CraftingGridCache argument, passed along with this to onCpuUpdate
                // before any original code runs.
                h.add(new VarInsnNode(ALOAD, 3));
                h.add(new MethodInsnNode(INVOKESTATIC,
                        HOOKS,
                        "onCpuUpdate",
                        "(Lappeng/me/cluster/implementations/CraftingCPUCluster;Lappeng/me/cache/CraftingGridCache;)V",
                        false));
                m.instructions.insert(h);
                patchedCpu = true;
                update = true;
            }
        }
        // The class is written if any one of the three CPU patches was added.
        return update || patchedCpuInject || patchedCpuSubmit;
    }

    /**
     * Implemented by the four patch methods through method references; the result tells patch
     * whether any target was found and the class should be rewritten.
     */
    private interface Patcher {
        boolean apply(ClassNode cls);
    }
}
