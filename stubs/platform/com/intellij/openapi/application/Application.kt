// Stand-in for the host platform: the application, built from every META-INF/plugin.xml.
package com.intellij.openapi.application

import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.serviceContainer.instantiate
import com.intellij.util.messages.MessageBus
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class Application internal constructor() : ComponentManagerImpl() {
  internal val plugins = PluginDescriptors(Application::class.java.classLoader)
  override val serviceImplementations get() = plugins.appServices
  val messageBus = MessageBus(plugins.listeners)
  private val extensions = HashMap<String, List<Any>>()

  /** The extensions declared as `<ns>.<tag>`, created on first request. */
  internal fun extensions(name: String): List<Any> = synchronized(extensions) {
    extensions.getOrPut(name) { plugins.extensions[name].orEmpty().map { instantiate(it) } }
  }
}

object ApplicationManager {
  private val instance by lazy { Application() }

  fun getApplication(): Application = instance
}

/** Class names from plugin.xml: services by interface, listeners by topic, extensions by name. */
internal class PluginDescriptors(loader: ClassLoader) {
  val appServices = HashMap<String, String>()
  val clientServices = HashMap<String, String>()
  val listeners = HashMap<String, MutableList<String>>()
  val extensions = HashMap<String, MutableList<String>>()

  init {
    for (url in loader.getResources("META-INF/plugin.xml")) {
      val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString()).documentElement
      for (listener in root.children("applicationListeners").flatMap { it.children("listener") }) {
        listeners.getOrPut(listener.getAttribute("topic")) { mutableListOf() } += listener.getAttribute("class")
      }
      for (group in root.children("extensions")) {
        val ns = group.getAttribute("defaultExtensionNs")
        for (e in group.children()) {
          // Only applicationService becomes a service here; projectService and other service tags
          // fall through to extensions named com.intellij.<tag>.
          if (ns == "com.intellij" && e.tagName == "applicationService") {
            val implementation = e.getAttribute("serviceImplementation")
            val services = if (e.getAttribute("client") == "all") clientServices else appServices
            services[e.getAttribute("serviceInterface").ifEmpty { implementation }] = implementation
          }
          else extensions.getOrPut("$ns.${e.tagName}") { mutableListOf() } += e.getAttribute("implementation")
        }
      }
    }
  }

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map(childNodes::item).filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
}
