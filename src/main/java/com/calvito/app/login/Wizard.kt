/*
 * Holds the wizard's state immutably: next, back, skip and fill each return a new copy. step moves
 * along the fixed order from SERVER to DONE, and filled is carried through every move.
 */
package com.calvito.app.login

/** 配置向导——数据形状 + 上一步/跳过规则（C-101-90）。 */
data class Wizard(
    val step: WizardStep = WizardStep.SERVER,
    /** 每步填的内容，返回上一步不丢（filled 跨 next/back 保留）。 */
    val filled: Map<WizardStep, String> = emptyMap(),
) {
    fun next(): Wizard = when (step) {
        WizardStep.SERVER -> copy(step = WizardStep.LLM)
        WizardStep.LLM -> copy(step = WizardStep.PREFERENCES)
        WizardStep.PREFERENCES -> copy(step = WizardStep.BIND_GUIDE)
        WizardStep.BIND_GUIDE -> copy(step = WizardStep.DONE)
        else -> this
    }

    /**
     * SERVER returns unchanged, and no branch touches filled.
     */
    fun back(): Wizard = when (step) {
        WizardStep.LLM -> copy(step = WizardStep.SERVER)
        WizardStep.PREFERENCES -> copy(step = WizardStep.LLM)
        WizardStep.BIND_GUIDE -> copy(step = WizardStep.PREFERENCES)
        WizardStep.DONE -> copy(step = WizardStep.BIND_GUIDE)
        else -> this
    }

    /** 可跳过（取默认）。 */
    fun skip(): Wizard {
        // An existing entry wins, so skip never overwrites typed input: for example, fill("x")
        // followed by skip keeps "x". At DONE, next() returns this, so skip only adds the default
        // there.
        val f = if (step !in filled) filled + (step to "(默认)") else filled
        return this.next().copy(filled = f)
    }

    /**
     * Replaces any earlier value for the current step and leaves the step unchanged.
     */
    fun fill(value: String): Wizard = copy(filled = filled + (step to value))

    /** 退出重进时从当前步骤继续。 */
    val resumeStep: WizardStep get() = step
}
