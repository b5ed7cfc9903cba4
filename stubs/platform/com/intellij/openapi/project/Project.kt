// Stand-in for the host platform: a project, and the mark of actions usable while indexing.
package com.intellij.openapi.project

import com.intellij.openapi.util.UserDataHolder

interface Project : UserDataHolder

interface DumbAware
