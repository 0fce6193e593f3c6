;; Writes a message through OutputStream onto a channel, in frames of 4 bytes,
;; then reads it back through InputStream from the same channel and prints it.
(require '[clojure.core.async :as async])
(import '(lorderix.internal.grpc.io InputStream OutputStream))

(let [ch (async/chan 16)]
  (with-open [out (OutputStream. {:ch ch :max-frame-size 4})]
    (.write out (.getBytes "hello through frames")))
  (println (String. (.readAllBytes (InputStream. {:ch ch})))))
