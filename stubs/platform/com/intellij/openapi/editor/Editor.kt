// Stand-in for the host platform: a text editor and a caret in it.
package com.intellij.openapi.editor

interface Editor

interface Caret
