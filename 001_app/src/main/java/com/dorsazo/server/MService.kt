/*
 * Bound service that gives clients a DorsazoServiceImpl binder and keeps an EventDispatcher
 * registered on the shared NetCoreManager from onCreate until onDestroy. Its collectNodeInfo turns
 * the manager's current environment and lookup nodes into a Bundle.
 */
package com.dorsazo.server

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteCallbackList
import app.binding.ParcelDecoder
import app.ipc.DorsazoServiceImpl
import app.netcore.EventDispatcher
import app.netcore2.NetCoreManager
import org.json.JSONArray
import org.json.JSONObject

class MService : Service() {

  val callbacks = RemoteCallbackList<IInterface>()
  /**
   * This one NetCoreManager instance is also exposed as manager and lookupRepository.
   */
  val m_datasource: NetCoreManager = ParcelDecoder.getDefault()
  val m_binder = DorsazoServiceImpl(this)
  val m_listener = EventDispatcher(3, this)
  /** The NetCoreManager under the names EventDispatcher(3) and DorsazoServiceStub read it by. */
  val manager: NetCoreManager get() = m_datasource
  @JvmField val lookupRepository: NetCoreManager = m_datasource


  override fun onBind(intent: Intent): IBinder {
    return m_binder
  }
  override fun onCreate() {
    super.onCreate()
    m_datasource.addListener(m_listener)
  }

  override fun onDestroy() {
    m_datasource.listeners.remove(m_listener)
    super.onDestroy()
  }

  /**
   * Returns null when no lookup is loaded. Otherwise it stores the environment names and a JSON
   * string that groups nodes by name; for example, two "CS" nodes and one "API" node give
   * {"CS":[{...},{...}],"API":[{...}]}.
   */
  internal fun collectNodeInfo(): Bundle? {
    val lookup = m_datasource.getLookup() ?: return null
    val ret = Bundle()
    val env = m_datasource.currentEnv()
    ret.putString("env_en_name", env.nameEn)
    ret.putString("env_cn_name", env.nameCn)
    val tags = JSONObject()
    val tagNodes = HashMap<String, JSONArray>()
    for (item in lookup.nodes) {
      val o = JSONObject()
      o.put("node_id", item.id)
      o.put("ip_addr", item.ip)
      o.put("base_url", item.baseUrl)
      // Only nodes named "CS" carry the c_ fields, and the port is written as a string.
      if (item.name == "CS") {
        o.put("c_domain", item.cDomain)
        o.put("c_host", item.cHost)
        o.put("c_port", item.cPort.toString())
      }
      var arr = tagNodes[item.name]
      if (arr == null) {
        arr = JSONArray()
        tagNodes[item.name] = arr
        // The array goes into tags when it is first created, so later puts into it still show up
        // in the tags object.
        tags.put(item.name, arr)
      }
      arr.put(o)
    }
    ret.putString("node_tags", tags.toString())
    return ret
  }

}
