(ns lorderix.internal.grpc.codec.io
  "The functions behind lorderix.internal.grpc.io.InputStream and OutputStream:
  each class loads this namespace and hands its methods to the private
  functions named after them, with the stream itself as first argument."
  (:require [clojure.core.async :as async])
  (:import (java.nio ByteBuffer)))

;; InputStream: reads the bytes of the ByteBuffer frames that arrive on :ch.

(defn- is-init [{:keys [ch]}]
  [[] {:ch ch :frame (atom nil)}])

(defn- is-read
  ([this]
   (let [b (byte-array 1)]
     (if (neg? (is-read this b 0 1)) -1 (bit-and (aget b 0) 0xff))))
  ([this ^bytes b]
   (is-read this b 0 (alength b)))
  ([this b off len]
   (let [{:keys [ch frame]} (.state this)]
     (loop []
       (let [^ByteBuffer f @frame]
         (if (and f (.hasRemaining f))
           (let [n (min len (.remaining f))]
             (.get f ^bytes b (int off) (int n))
             n)
           (if-let [f (async/<!! ch)]
             (do (reset! frame f) (recur))
             -1)))))))

(defn- is-available [this]
  (if-let [^ByteBuffer f @(:frame (.state this))] (.remaining f) 0))
