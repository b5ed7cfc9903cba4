package com.jetbrains.rd.ui.actions

/**
 * An action whose run may go to the backend.
 */
interface PossiblyDelegatingToBackendAction
