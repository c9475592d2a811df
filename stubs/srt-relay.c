/*
 * Stand-in for the SRT server behind srt.sonaris.example, for tests and runs on this machine.
 * Listens on port 8890 (or the first argument) in live mode, takes callers whose streamid is
 * publish:NAME or read:NAME, and forwards each message a publisher sends to every reader of the
 * same NAME. Other callers are refused. Built and started by stubs/start.
 */
#include <arpa/inet.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <srt/srt.h>

#define MAX_PEERS 128

struct peer {
    SRTSOCKET socket;
    int publisher;
    char name[512];
};

static struct peer peers[MAX_PEERS];
static int count;

static struct peer *find(SRTSOCKET socket) {
    for (int i = 0; i < count; i++)
        if (peers[i].socket == socket) return &peers[i];
    return NULL;
}

static void drop(struct peer *peer) {
    printf("closed %s:%s\n", peer->publisher ? "publish" : "read", peer->name);
    srt_close(peer->socket);
    *peer = peers[--count];
}

static void accept_caller(SRTSOCKET listener, int poll) {
    SRTSOCKET socket = srt_accept(listener, NULL, NULL);
    if (socket == SRT_INVALID_SOCK) return;
    char streamid[600] = "";
    int length = sizeof streamid - 1;
    srt_getsockflag(socket, SRTO_STREAMID, streamid, &length);
    streamid[length] = 0;
    int publisher = strncmp(streamid, "publish:", 8) == 0;
    const char *name = publisher ? streamid + 8 : strncmp(streamid, "read:", 5) == 0 ? streamid + 5 : NULL;
    if (name == NULL || !*name || strlen(name) >= sizeof peers[0].name || count == MAX_PEERS) {
        printf("refused '%s'\n", streamid);
        srt_close(socket);
        return;
    }
    /* A reader that falls behind loses messages instead of holding up the others. */
    int blocking = 0;
    if (!publisher) srt_setsockflag(socket, SRTO_SNDSYN, &blocking, sizeof blocking);
    struct peer *peer = &peers[count++];
    peer->socket = socket;
    peer->publisher = publisher;
    strcpy(peer->name, name);
    int events = SRT_EPOLL_IN | SRT_EPOLL_ERR;
    srt_epoll_add_usock(poll, socket, &events);
    printf("%s\n", streamid);
}

static void forward(struct peer *publisher) {
    char message[1500];
    int size = srt_recvmsg(publisher->socket, message, sizeof message);
    if (size <= 0) {
        drop(publisher);
        return;
    }
    char name[sizeof publisher->name];
    strcpy(name, publisher->name);
    for (int i = 0; i < count; i++) {
        if (peers[i].publisher || strcmp(peers[i].name, name) != 0) continue;
        if (srt_sendmsg2(peers[i].socket, message, size, NULL) == SRT_ERROR
                && srt_getsockstate(peers[i].socket) > SRTS_CONNECTED) {
            drop(&peers[i]);
            i--;
        }
    }
}

int main(int argc, char **argv) {
    setvbuf(stdout, NULL, _IOLBF, 0);
    srt_startup();
    SRTSOCKET listener = srt_create_socket();
    int live = SRTT_LIVE;
    srt_setsockflag(listener, SRTO_TRANSTYPE, &live, sizeof live);
    struct sockaddr_in address = {0};
    address.sin_family = AF_INET;
    address.sin_port = htons(argc > 1 ? atoi(argv[1]) : 8890);
    address.sin_addr.s_addr = htonl(INADDR_ANY);
    if (srt_bind(listener, (struct sockaddr *) &address, sizeof address) == SRT_ERROR
            || srt_listen(listener, 16) == SRT_ERROR) {
        fprintf(stderr, "srt-relay: %s\n", srt_getlasterror_str());
        return 1;
    }
    int poll = srt_epoll_create();
    int events = SRT_EPOLL_IN | SRT_EPOLL_ERR;
    srt_epoll_add_usock(poll, listener, &events);
    printf("listening on %d\n", ntohs(address.sin_port));
    for (;;) {
        SRT_EPOLL_EVENT ready[MAX_PEERS + 1];
        int n = srt_epoll_uwait(poll, ready, MAX_PEERS + 1, -1);
        for (int i = 0; i < n; i++) {
            if (ready[i].fd == listener) {
                accept_caller(listener, poll);
                continue;
            }
            struct peer *peer = find(ready[i].fd);
            if (peer == NULL) continue;
            if (ready[i].events & SRT_EPOLL_ERR) drop(peer);
            else if (peer->publisher) forward(peer);
            else {
                /* Readers send nothing the relay needs; what comes is read and let go. */
                char ignored[1500];
                if (srt_recvmsg(peer->socket, ignored, sizeof ignored) <= 0) drop(peer);
            }
        }
    }
}
