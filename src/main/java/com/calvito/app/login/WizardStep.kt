package com.calvito.app.login

/**
 * next() and back() map each step explicitly.
 */
enum class WizardStep { SERVER, LLM, PREFERENCES, BIND_GUIDE, DONE }
