/*
 * Sets up app-wide services when the process starts: ANR collection, a logger, the shell client
 * and the recovery manager, in that order. It also holds a shared OkHttpClient whose host lookups
 * go through DnsResolver. DnsResolver parses address literals directly. For other names it asks a
 * ResolverChain, then six fixed resolvers in array order, then resolvers built from the current
 * link's DNS servers. The first result that is not a failure is stored in the chain and returned.
 * Any failure reaches the caller as UnknownHostException.
 */
package com.dorsazo.server_recovery;

import app.util6.CollectionUtils;
import java.util.Arrays;
import java.util.Collections;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

import service.AppUtils;
import service.Logger;

import logcollect.AnrCollector;

import shell.ShellClient;

import app.recovery2.NetUtils;
import app.recovery2.RecoveryManager;

import app.color.ColorMath;
import app.color.FontFamily;
import app.color.PlainResolver;
import app.color.ResolverChain;
import app.color.SecureResolver;

import android.app.Application;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RecoveryApp extends Application {
	public static final RecoveryAppCompanion Companion = new RecoveryAppCompanion(null);
	/**
	 * A single static instance, so every request made through httpClient shares the same chain.
	 */
	public static final Dns dnsResolver = new DnsResolver();
	public static final OkHttpClient httpClient = new OkHttpClient.Builder()
			.dns(dnsResolver)
			.build();

	@Override
	public void onCreate() {
		super.onCreate();
		AnrCollector.start(this);
		// The size-limit argument is 5 * 1024 * 1024 = 5,242,880.
		Logger.Plugin[] plugins = {new Logger.MemoryPlugin(), new Logger.SizeLimitPlugin(5 * 1024 * 1024)};
		Logger.install(new Logger.CompositePlugin(plugins));
		ShellClient.getInstance().install(this);
		RecoveryManager.Companion.getInstance().start();
	}

	private static final class DnsResolver implements Dns {
		private final ResolverChain chain;
		/**
		 * Raw list of FontFamily resolvers, read in array order. Arrays.asList returns a
		 * fixed-size view, so nothing can be added to it later.
		 */
		private final List servers;

		public DnsResolver() {
			FontFamily[] plainResolverArray = {
					new PlainResolver("223.5.5.5"),
					new PlainResolver("223.6.6.6"),
					new SecureResolver("119.29.29.29"),
					new SecureResolver("182.254.116.116"),
					new PlainResolver("180.76.76.76"),
					new PlainResolver("221.11.1.67")
			};

			// Starts empty. It is filled only by chain.store in lookup.
			ResolverChain chain = new ResolverChain();
			this.chain = chain;
			List<FontFamily> servers = Arrays.asList(plainResolverArray);
			this.servers = servers;
		}

		// Resolves through the DNS servers of the current network link.
		private final ColorMath lookupWithLocalDns(String domain) {
			NetUtils.LinkInfo info = NetUtils.Companion.parseLinkInfo(AnrCollector.currentNetwork());
			String message = "updateLocalDns, linkInfo: " + info;
			if (Logger.isLoggable("RecoveryApp", 3)) {
				Logger.debug("RecoveryApp", null, message);
			}
			Iterable<String> dns = info.dnsServers;

			ArrayList<String> addresses = new ArrayList<>();
			for (String address : dns) {
				if (!Intrinsics.areEqual(address, "0.0.0.0")) {
					addresses.add(address);
				}
			}
			ArrayList<PlainResolver> resolverList = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(addresses, 10));
			for (String address : addresses) {
				resolverList.add(new PlainResolver("dns://" + address));
			}
			// Each resolver gets a 5000 timeout. An IOException or a failure result moves on to
			// the next one. Returns null if the list is empty or every resolver fails.
			for (PlainResolver resolverValue : resolverList) {
				try {
					ColorMath rst = resolverValue.resolve(domain, 5000);
					String postfix = "rst: " + rst;
					String method = "dnsLookup";
					if (Logger.isLoggable("net", 6)) {
						Logger.error("net", null, "RecoveryApp~ " + method + '[' + domain + "], " + postfix);
					}
					if (!rst.isFailure()) {
						return rst;
					}
				} catch (IOException ignored) {
				}
			}
			return null;
		}

		@Override
		public List lookup(String domain) throws UnknownHostException {
			Intrinsics.checkNotNullParameter(domain, "domain");
			// The resolvers below can block for up to 5000 each, so this lookup must run off the
			// main thread.
			AppUtils.assertNotMainThread();
			try {
				// A literal returns here without touching the cache or the network.
				List<InetAddress> results = NetUtils.resolveAddresses(domain);
				return Collections.unmodifiableList(results);
			} catch (IllegalArgumentException expected) {
				// Not an address literal: try the cache, the public resolvers, then the link's own DNS servers.
				ColorMath cached = chain.lookup(domain);
				// A cached failure is ignored, so the name is resolved again.
				if (cached != null && !cached.isFailure()) {
					return cached.addresses;
				}
				String method = "dnsLookup";
				try {
					ColorMath rst = null;
					// Stops at the first result that is not a failure. Failure results are logged
					// and skipped, and an IOException just moves on to the next server.
					Iterator it = servers.iterator();
					while (it.hasNext()) {
						FontFamily resolverValue = (FontFamily) it.next();
						try {
							ColorMath result = resolverValue.resolve(domain, 5000);
							String postfix = "rst: " + result;
							if (Logger.isLoggable("net", 6)) {
								Logger.error("net", null, "RecoveryApp~ " + method + '[' + domain + "], " + postfix);
							}
							if (!result.isFailure()) {
								rst = result;
								break;
							}
						} catch (IOException ignored) {
						}
					}
					// The link's own DNS servers are used only after all six fixed resolvers fail.
					if (rst == null) {
						rst = lookupWithLocalDns(domain);
						if (rst == null) {
							throw new IOException("Can't do dns for " + domain);
						}
					}
					// On both paths rst is not a failure here, so only successful results are
					// cached.
					chain.store(rst);
					if (Logger.isLoggable("netcore", 2)) {
						Logger.verbose("netcore", null, "RecoveryApp~ " + method + ':' + rst);
					}
					return rst.addresses;
				} catch (Throwable error) {
					if (Logger.isLoggable("netcore", 2)) {
						Logger.verbose("netcore", null, "RecoveryApp~ " + method + ": can't do dns for: " + domain);
					}
					throw new UnknownHostException(domain);
				}
			}
		}
	}

	/**
	 * Has no members beyond its two constructors.
	 */
	public static final class RecoveryAppCompanion {
		private RecoveryAppCompanion() {
		}

		public RecoveryAppCompanion(DefaultConstructorMarker me) {
			this();
		}
	}
}
