(ns lorderix.internal.grpc.codec.io
  "The functions behind lorderix.internal.grpc.io.InputStream and OutputStream:
  each class loads this namespace and hands its methods to the private
  functions named after them, with the stream itself as first argument."
  (:require [clojure.core.async :as async])
  (:import (java.nio ByteBuffer)))

;; `this` is left without a type hint: naming the stream classes here would
;; make each class's static block, which loads this file, load the other one.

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

;; OutputStream: cuts the bytes written into ByteBuffer frames put on :ch.

(defn- os-init [{:keys [ch max-frame-size] :or {max-frame-size 16384}}]
  (when-not (pos? max-frame-size)
    (throw (IllegalArgumentException. (str "max-frame-size must be positive: " max-frame-size))))
  [[] {:ch ch :max-frame-size max-frame-size :frame (atom (ByteBuffer/allocate max-frame-size))}])

(defn- os-flush [this]
  (let [{:keys [ch max-frame-size frame]} (.state this)
        ^ByteBuffer f @frame]
    (when (pos? (.position f))
      (reset! frame (ByteBuffer/allocate max-frame-size))
      (async/>!! ch (.flip f)))))

(defn- os-write
  ([this b]
   (if (bytes? b)
     (os-write this b 0 (alength ^bytes b))
     (os-write this (byte-array [(unchecked-byte b)]) 0 1)))
  ([this b off len]
   (let [{:keys [frame]} (.state this)]
     (loop [off off len len]
       (when (pos? len)
         (let [^ByteBuffer f @frame
               n (min len (.remaining f))]
           (.put f ^bytes b (int off) (int n))
           (when-not (.hasRemaining f) (os-flush this))
           (recur (+ off n) (- len n))))))))

(defn- os-close [this]
  (os-flush this)
  (async/close! (:ch (.state this))))
